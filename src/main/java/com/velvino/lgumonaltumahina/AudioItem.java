package com.velvino.lgumonaltumahina;

/**
 * One track of a playlist. The location is the file or URL the audio comes from.
 */
public class AudioItem {
    String title;
    String description;
    String location;
    String type;

    AudioItem(String title, String description, String location, String type) {
        this.title = title;
        this.description = description;
        this.location = location;
        this.type = type;
    }
}
