/*
 * User profile with Jackson annotations, skipping unknown JSON fields, that holds account details
 * and also serves as a chat participant entry. The two has- checks treat null and empty photo
 * strings alike. interest is typed Object so it can hold either of its two forms, and readers must
 * test which one arrived. unread matters only inside a chat's participant list, where
 * ChatsList.countUnread adds it up for one user.
 */
package com.lorbefen.chatapp.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class User {
    private String username;
    private String password;
    private String email;
    private String name;
    private String greeting;
    private String aboutme;
    private String region;
    private String gender;
    private String ethnicity;
    private ChatAppDate birthday;
    // "a|b" String or a List<String>
    private Object interest;
    // <= 0 when unknown
    private double distance;
    private String profPhoto;
    private String coverPhoto;
    // unread messages of this participant in a chat
    private int unread;

    public User() {
    }

    public boolean hasProfPhoto() {
        // Empty counts as no photo, so a profile sending "" reads the same as one leaving the
        // field out.
        return profPhoto != null && !profPhoto.isEmpty();
    }

    public boolean hasCoverPhoto() {
        return coverPhoto != null && !coverPhoto.isEmpty();
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGreeting() {
        return greeting;
    }

    public void setGreeting(String greeting) {
        this.greeting = greeting;
    }

    public String getAboutme() {
        return aboutme;
    }

    public void setAboutme(String aboutme) {
        this.aboutme = aboutme;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getEthnicity() {
        return ethnicity;
    }

    public void setEthnicity(String ethnicity) {
        this.ethnicity = ethnicity;
    }

    public ChatAppDate getBirthday() {
        return birthday;
    }

    public void setBirthday(ChatAppDate birthday) {
        this.birthday = birthday;
    }

    /**
     * Returned raw with no conversion; a caller must check instanceof String or List before using
     * it.
     */
    public Object getInterest() {
        return interest;
    }

    public void setInterest(Object interest) {
        this.interest = interest;
    }

    public double getDistance() {
        // Returned as set; since 0 or below marks it unknown, a positive check is needed before
        // showing it as a distance.
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getProfPhoto() {
        return profPhoto;
    }

    public void setProfPhoto(String profPhoto) {
        this.profPhoto = profPhoto;
    }

    public String getCoverPhoto() {
        return coverPhoto;
    }

    public void setCoverPhoto(String coverPhoto) {
        this.coverPhoto = coverPhoto;
    }

    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        // Per chat: the same person has a separate count in each chat's participants.
        this.unread = unread;
    }
}
