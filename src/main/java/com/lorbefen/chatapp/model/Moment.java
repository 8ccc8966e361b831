/*
 * Moment post with Jackson annotations, skipping unknown JSON fields: id, poster username, gender,
 * creation date, distance, location, caption, images, avatar, likes and comments. getGender
 * returns an empty string instead of null. The likes and comments getters create and store an
 * empty list when their field is null, so readers of those three never see null. images has no
 * such default and may be null.
 */
package com.lorbefen.chatapp.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Moment {
    private int momentId;
    private String username;
    /**
     * Starts empty; a null stored later through setGender is still hidden by getGender.
     */
    private String gender = "";
    private String dateCreated;
    private double distance;
    private String location;
    // the caption
    private String name;
    private List<String> images;
    // the poster's avatar
    private String photo;
    private MomentLikesList likes = new MomentLikesList();
    private MomentCommentsList comments = new MomentCommentsList();

    public Moment() {
    }

    public int getMomentId() {
        return momentId;
    }

    public void setMomentId(int momentId) {
        this.momentId = momentId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getGender() {
        // Maps null to an empty string without changing the field.
        return gender == null ? "" : gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public MomentLikesList getLikes() {
        // Creates and stores an empty list when null, so likes added through the returned list are
        // kept in this moment.
        if (likes == null) {
            likes = new MomentLikesList();
        }
        return likes;
    }

    public void setLikes(MomentLikesList likes) {
        this.likes = likes;
    }

    public MomentCommentsList getComments() {
        // Same lazy repair as getLikes, so comments added through the result stay attached.
        if (comments == null) {
            comments = new MomentCommentsList();
        }
        return comments;
    }

    public void setComments(MomentCommentsList comments) {
        this.comments = comments;
    }
}
