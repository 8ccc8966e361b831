package com.lorbefen.chatapp.model;

import java.util.ArrayList;

/**
 * Named ArrayList of moment likes, adding no behaviour of its own.
 */
public class MomentLikesList extends ArrayList<MomentLike> {
}
