/*
 * Plain in-memory holder for one scheduled contest; it is not stored through ActiveAndroid. The
 * constructor sets every field at once and getters expose them. Two setters change only the
 * interest and subscription state after the user acts.
 */
package com.obmedor.phirki.persistence;

public class ScheduledEvent {

    private Long contest_id;
    private String bannerImageURL;
    private String title;
    private String description;
    /**
     * Prize and time are kept exactly as given; nothing here parses them.
     */
    private String prizeMoney;
    private boolean isCurrentUserInterested;
    private int interestedUsersCount;
    private String eventTime;
    private String ctaTitle;
    private String ctaActionURL;
    private boolean isPrivateEvent;
    private boolean isSubscribed;

    /**
     * The Boolean arguments are unboxed into primitive fields, so passing null for any of the
     * three throws NullPointerException. The argument order differs from the field order:
     * prizeMoney comes after eventTime.
     */
    public ScheduledEvent(Long contest_id, String bannerImageURL, String title, String description, int interestedUsersCount, String eventTime, String prizeMoney, Boolean isCurrentUserInterested, Boolean isPrivateEvent, Boolean isSubscribed, String ctaTitle, String ctaActionURL){
        this.contest_id = contest_id;
        this.bannerImageURL = bannerImageURL;
        this.title = title;
        this.description = description;
        this.interestedUsersCount = interestedUsersCount;
        this.eventTime = eventTime;
        this.prizeMoney = prizeMoney;
        this.isCurrentUserInterested = isCurrentUserInterested;
        this.ctaTitle = ctaTitle;
        this.ctaActionURL = ctaActionURL;
        this.isPrivateEvent = isPrivateEvent;
        this.isSubscribed = isSubscribed;
    }

    public Long getContestID(){
        return this.contest_id;
    }

    public String getTitle(){
        return this.title;
    }

    public String getDescription(){
        return this.description;
    }

    public String getEventTime(){
        return this.eventTime;
    }

    public String getPrizeMoney(){
        return this.prizeMoney;
    }

    public int getInterestedUsersCount(){
        return this.interestedUsersCount;
    }

    public String getBannerImageURL(){
        return this.bannerImageURL;
    }

    public boolean getIsCurrentUserInterested(){
        return this.isCurrentUserInterested;
    }

    public boolean getIsPrivateEvent(){ return this.isPrivateEvent; }

    public boolean getIsSubscribed(){ return this.isSubscribed; }

    /**
     * Sets the flag and increments the count together. Calling it twice still adds two, so a count
     * of 10 becomes 12.
     */
    public void setCurrentUserInterested(){
        this.isCurrentUserInterested = true;
        this.interestedUsersCount += 1;
    }

    /**
     * Sets only the flag; no count goes with subscriptions.
     */
    public void setCurrentUserSubscribed(){
        this.isSubscribed = true;
    }

    public String getCTAActionTitle(){
        return this.ctaTitle;
    }

    public String getCtaActionURL(){
        return this.ctaActionURL;
    }

}
