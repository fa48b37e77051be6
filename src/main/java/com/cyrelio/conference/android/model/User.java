/*
 * Holds one user's profile in public fields, with the decoded picture, connections and game state
 * marked transient. hasPictureUrlChanged treats null and non-null URLs as different.
 */
package com.cyrelio.conference.android.model;

import android.graphics.Bitmap;

import java.util.TreeSet;

public class User implements Comparable<User> {
	public String objectID;
	public String name;
	public String job;
	public String picture;
	public transient Bitmap pictureBitmap;
	public String phone;
	public String email;
	public String twitter;
	public String facebook;
	public String linkedIn;
	public transient TreeSet<String> connections;
	public transient int points;
	public transient int worth;
	public transient int gameEnabled;
	public transient String localPicture;

	public static final int GAME_NOT_STARTED = 0;
	public static final int GAME_STARTED = 1;
	public static final int GAME_OVER = 2;

	public boolean hasPictureUrlChanged(User newUser) {
		return (picture != null && (newUser.picture == null || !picture
				.equals(newUser.picture)))
				|| (picture == null && newUser.picture != null);
	}

	@Override
	public int compareTo(User another) {
		// Orders by points, highest first: 30 points sorts before 10, and equal points compare as
		// 0.
		return (points < another.points) ? 1 : ((points > another.points) ? -1
				: 0);
	}
}
