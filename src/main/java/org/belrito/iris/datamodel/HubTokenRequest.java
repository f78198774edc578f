package org.belrito.iris.datamodel;

/**
 * Represents HubTokenRequest
 */
public class HubTokenRequest {

    /**
     * All four fields start null and change only through their setters; nothing here checks or
     * derives them.
     */
    private String xsp;
    private String id;
    private String xspLoginToken;
    /**
     * The hub token is kept apart from the xsp login token, and neither setter touches the other
     * field.
     */
    private String hubLoginToken;

    /***
     * Get xsp.
     *
     * @return xsp
     */
    public String getXsp() {
        return xsp;
    }

    /**
     * Set xsp.
     *
     * @param xsp
     *            xsp
     */
    public void setXsp(String xsp) {
        this.xsp = xsp;
    }

    /**
     * Get id.
     *
     * @return id
     */
    public String getId() {
        return id;
    }

    /***
     * Set id.
     *
     * @param id
     */
    public void setId(String id) {
        this.id = id;
    }

    /***
     * Get XspLoginToken.
     *
     * @return xspLoginToken
     */
    public String getXspLoginToken() {
        return xspLoginToken;
    }

    /**
     * Set XspLoginToken.
     *
     * @param xspLoginToken
     *            xspLoginToken
     */
    public void setXspLoginToken(String xspLoginToken) {
        this.xspLoginToken = xspLoginToken;
    }

    /***
     * Get HubLoginToken.
     *
     * @return hubLoginToken
     */
    public String getHubLoginToken() {
        return hubLoginToken;
    }

    /**
     * Set HubLoginToken.
     *
     * @param hubLoginToken
     *            hubLoginToken
     */
    public void setHubLoginToken(String hubLoginToken) {
        this.hubLoginToken = hubLoginToken;
    }
}
