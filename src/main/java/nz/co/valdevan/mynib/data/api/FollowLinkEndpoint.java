package nz.co.valdevan.mynib.data.api;

/**
 * Endpoint whose Url is a link followed from a previous API response
 */
public class FollowLinkEndpoint {

    private String url;

    /**
     * The url stays null until setUrl is called.
     */
    public FollowLinkEndpoint() {
    }

    public FollowLinkEndpoint(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
