/*
 * Club record with Jackson annotations, skipping unknown JSON fields: id, name, description, two
 * image strings, a map position, a distance, an owner, and participant lists of members and
 * applicants. getMembers and getApplicants never return null, since each creates and stores an
 * empty list when its field is null, so callers can add to them directly. Owner, name and
 * description have no such default and may be null.
 */
package com.lorbefen.chatapp.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Club {
    private int id;
    private String name;
    private String description;
    /**
     * Starts as an empty string rather than null; setPhoto(null) still stores null, as it does for
     * background.
     */
    private String photo = "";
    private String background = "";
    // 0,0 = not set
    private double latitude;
    private double longitude;
    /**
     * Not computed here; it only holds what JSON or a caller sets.
     */
    private double distance;
    private ClubParticipant owner;
    private ArrayList<ClubParticipant> members = new ArrayList<ClubParticipant>();
    private ArrayList<ClubParticipant> applicants = new ArrayList<ClubParticipant>();

    public Club() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public ClubParticipant getOwner() {
        return owner;
    }

    public void setOwner(ClubParticipant owner) {
        this.owner = owner;
    }

    public ArrayList<ClubParticipant> getMembers() {
        // The new list is stored in the field, so entries added through the returned list stay in
        // this club.
        if (members == null) {
            members = new ArrayList<ClubParticipant>();
        }
        return members;
    }

    public void setMembers(ArrayList<ClubParticipant> members) {
        this.members = members;
    }

    public ArrayList<ClubParticipant> getApplicants() {
        // Same lazy repair as getMembers; an applicant added through the result is kept on the
        // club.
        if (applicants == null) {
            applicants = new ArrayList<ClubParticipant>();
        }
        return applicants;
    }

    public void setApplicants(ArrayList<ClubParticipant> applicants) {
        this.applicants = applicants;
    }
}
