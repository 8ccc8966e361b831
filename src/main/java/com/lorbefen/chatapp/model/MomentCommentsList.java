package com.lorbefen.chatapp.model;

import java.util.ArrayList;

/**
 * Named ArrayList of moment comments, adding no behaviour of its own.
 */
public class MomentCommentsList extends ArrayList<MomentComment> {
}
