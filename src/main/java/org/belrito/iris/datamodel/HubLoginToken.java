package org.belrito.iris.datamodel;

/**
 * Represents the Hub Login Token
 */
public class HubLoginToken {

    private String hubLoginToken;
    /**
     * -1 marks a max age that was never set; setMaxAge stores any value unchanged, so callers
     * check for -1 before using it.
     */
    private long maxAge = -1;

    /***
     * Return Hub Login Token
     * @return hubLoginToken
     */
    public String getHubLoginToken() {
        return hubLoginToken;
    }

    /***
     * Set the Hub Login Token
     * @param hubLoginToken
     */
    public void setHubLoginToken(String hubLoginToken) {
        this.hubLoginToken = hubLoginToken;
    }

    /**
     * Get the Hub Login Token max age.
     * @return The max age, -1 if not set.
     */
    public long getMaxAge() {
        return maxAge;
    }

    /**
     * Set the Hub Login Token max age.
     * @param expiresInSeconds The max age.
     */
    public void setMaxAge(long expiresInSeconds) {
        this.maxAge = expiresInSeconds;
    }

}
