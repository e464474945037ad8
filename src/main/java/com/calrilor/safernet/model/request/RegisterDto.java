/*
 * Holds the registration form values as public strings, each null until set.
 */
package com.calrilor.safernet.model.request;

public class RegisterDto {

    public String lastName;
    public String firstName;
    public String phone;
    public String email;
    public String password;
    public String referralCode;
}
