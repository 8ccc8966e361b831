package com.lorbefen.chatapp.model;

import java.util.ArrayList;

/**
 * Named ArrayList of moments, adding no behaviour of its own.
 */
public class MomentsList extends ArrayList<Moment> {
}
