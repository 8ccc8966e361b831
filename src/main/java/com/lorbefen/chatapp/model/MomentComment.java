/*
 * Comment on a moment: date string, commenter username, comment text and photo string, all
 * nullable and kept as received, with unknown JSON fields skipped. Unlike Moment, it has no
 * defaults and no null repair in its getters.
 */
package com.lorbefen.chatapp.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MomentComment {
    private String dateCreated;
    private String username;
    private String comment;
    private String photo;

    public MomentComment() {
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }
}
