/*
 * Gson fills every field, and the setters let the profile screens change the editable ones before
 * posting them back. Gender and the birth parts are kept as raw ints and turned into a label or a
 * Date only on request, by getGenderRes and getBirth. Fields that have only getters are read from
 * the server and never changed locally.
 */
package com.miui.miuibbs.provider;

import com.miui.miuibbs.R;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The signed-in user's profile as the user API returns it, filled by Gson. Besides the account
 * fields it carries the editable details that the profile screens post back. The birth month is
 * 1-based.
 */
public class MyInfo extends AccountInfo {
    /**
     * The gender codes; getGenderRes maps them to labels, and a gender missing from the JSON stays
     * 0, which is GENDER_SECRET.
     */
    public static final int GENDER_SECRET = 0;
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;

    private String name;
    private int gender;
    private String phoneNumber;
    private String qqNumber;
    private int birthYear;
    private int birthMonth;
    private int birthDay;
    private String nationality;
    private String residence;
    private String resideProvince;
    private String resideCity;
    private String resideDist;
    private String signature;
    private String registTime;
    private String points;
    private String lxtime;
    public String onlineTime;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    /**
     * Only 1 and 2 get their own label; 0 and any other int fall to gender_secret, so an unknown
     * code still shows something.
     */
    public int getGenderRes() {
        switch (gender) {
            case GENDER_MALE:
                return R.string.gender_male;
            case GENDER_FEMALE:
                return R.string.gender_female;
            default:
                return R.string.gender_secret;
        }
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getQQNumber() {
        return qqNumber;
    }

    public void setQQNumber(String qqNumber) {
        this.qqNumber = qqNumber;
    }

    public int getBirthYear() {
        return birthYear;
    }

    public void setBirthYear(int birthYear) {
        this.birthYear = birthYear;
    }

    public int getBirthMonth() {
        return birthMonth;
    }

    public void setBirthMonth(int birthMonth) {
        this.birthMonth = birthMonth;
    }

    public int getBirthDay() {
        return birthDay;
    }

    public void setBirthDay(int birthDay) {
        this.birthDay = birthDay;
    }

    /**
     * Returns null while no birth month and day are set.
     */
    public Date getBirth() {
        // A month or day of 0, the default when the JSON omits them, means no birth date; the year
        // is not checked, so a year of 0 still gives a Date.
        if (birthMonth <= 0 || birthDay <= 0) {
            return null;
        }
        // Calendar months are 0-based, hence the minus one: birthMonth 3 becomes month 2, which is
        // March. The calendar is lenient by default, so day 30 with birthMonth 2 rolls over into
        // March instead of failing. The time is midnight in the default time zone.
        return new GregorianCalendar(birthYear, birthMonth - 1, birthDay).getTime();
    }

    public String getNationality() {
        return nationality;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public String getResidence() {
        return residence;
    }

    public void setResidence(String residence) {
        this.residence = residence;
    }

    public String getResideProvince() {
        return resideProvince;
    }

    public void setResideProvince(String resideProvince) {
        this.resideProvince = resideProvince;
    }

    public String getResideCity() {
        return resideCity;
    }

    public void setResideCity(String resideCity) {
        this.resideCity = resideCity;
    }

    /**
     * The city is kept in resideCity, which the profile screen edits.
     */
    public String getCity() {
        return resideCity;
    }

    public String getResideDist() {
        return resideDist;
    }

    public void setResideDist(String resideDist) {
        this.resideDist = resideDist;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getRegistTime() {
        return registTime;
    }

    public String getPoints() {
        return points;
    }

    public String getLxtime() {
        return lxtime;
    }
}
