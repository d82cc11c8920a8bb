package com.bradavan.cms;

/**
 * This interface can be implemented to gather metrics about interaction through CMS content web links
 */
public interface IUserInteractionTrakerInterface{
    /**
     * this function is called when a website URL link is clicked
     *
     * @param value the url
     */
    void OnContactWebsite(String value);

    /**
     * this function is called when a email link is clicked
     *
     * @param value the email address
     */
    void OnContactEmail(String value);

    /**
     * this function is called when a phone link is clicked
     *
     * @param value the phone number
     */
    void OnContactPhone(String value);

    /**
     * this function is called when a Google Maps link is clicked
     *
     * @param value the maps marker coordinates
     */
    void OnContactMaps(String value);

    /**
     * this function is called when a e-commerce link is clicked
     *
     * @param value the url
     */
    void OnContactBuy(String value);


    /**
     * this function is called when a PDF link is clicked
     *
     * @param value the url
     */
    void OnContactDocs(String value);


    /**
     * this function is called when a YouTube link is clicked
     *
     * @param value the url
     */
    void OnContactYoutube(String value);
}
