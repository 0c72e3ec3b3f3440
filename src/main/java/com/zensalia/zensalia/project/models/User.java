/*
 * Holds one user's profile as parsed from a server JSON reply, with plain getters and setters. The
 * constructor fills every field from the first object of a JSON array and uses -1 as the age when
 * the reply carries no usable age.
 */
package com.zensalia.zensalia.project.models;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {

    private int id;
    private int age;
    private String name;
    private String email;
    private String gender;
    private String profilPictureUrl;
    private int score;
    private int badgeRatingNb;

    /**
     * Reads only element 0 of the array, so an empty array throws at once. Any JSONException, such
     * as a missing key or a non-numeric value, is caught and printed. Fields assigned before the
     * failure keep their values and the rest stay at 0 or null.
     */
    public User(JSONArray jsonResponse) {
        try {
            JSONObject jsonObject = jsonResponse.getJSONObject(0);

            this.id = jsonObject.getInt("id");
            this.name = jsonObject.getString("name");
            this.email = jsonObject.getString("email");
            this.score = jsonObject.getInt("score");
            // Age is read as text first, so an empty or null value can be spotted before getInt
            // would fail on it.
            String ageString = jsonObject.getString("age");

            Log.d("CHECKAGE", "age is " + ageString);

            // For example, "age": 25 gives "25", which passes, so age is 25. A JSON null arrives
            // here as the text "null" and falls through to -1.
            if (ageString != null && !ageString.isEmpty() && !"null".equals(ageString))
            {
                this.age = jsonObject.getInt("age");
            }
            else
            {
                this.age = -1;
            }

            this.gender = jsonObject.getString("gender");
            this.profilPictureUrl = jsonObject.getString("profilPictureURL");
            this.badgeRatingNb = jsonObject.getInt("badgeRatingNb");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getAge() { return age; }
    public int getId() { return id; }
    public int getScore() { return score; }
    public String getEmail() { return email; }
    public String getName() { return name; }
    public String getProfilPictureUrl() { return this.profilPictureUrl; }

    public void setAge(int age) { this.age = age; }
    public void setEmail(String email) { this.email = email; }
    public void setId(int id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setProfilPictureUrl(String url) { this.profilPictureUrl = url; }

    public int getBadgeRatingNb() {
        return this.badgeRatingNb;
    }

    public void setBadgeRatingNb(int badgeRatingNb) {
        this.badgeRatingNb = badgeRatingNb;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
