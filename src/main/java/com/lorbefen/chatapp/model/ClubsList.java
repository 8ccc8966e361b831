/*
 * Named ArrayList of clubs, adding no behaviour of its own.
 */
package com.lorbefen.chatapp.model;

import java.util.ArrayList;

public class ClubsList extends ArrayList<Club> {
}
