/*
 * Holds a language's id and name for LanguageAdapter's buttons.
 */
package com.renlerel.model;

public class LanguageItem {
    int id;

    public int getId() {
        return id;
    }

    String name;

    public void setId(int id) {
        this.id = id;
    }


    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
