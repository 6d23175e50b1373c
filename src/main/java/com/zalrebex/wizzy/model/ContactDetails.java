/*
 * Mutable holder for a contact's name, email and phone strings, each with a getter and setter. All
 * three fields start null until set.
 */
package com.zalrebex.wizzy.model;

public class ContactDetails {
    String name;
    String email;
    String phone;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
