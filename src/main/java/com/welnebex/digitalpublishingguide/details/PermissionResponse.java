package com.welnebex.digitalpublishingguide.details;

/**
 * One permission result as delivered to DetailsFragment.onRequestPermissionsResult, with the
 * request code it came with.
 */
public class PermissionResponse {

    private int requestCode;
    private int[] grantResults;

    public PermissionResponse(int requestCode, int[] grantResults) {
        this.requestCode = requestCode;
        this.grantResults = grantResults;
    }

    /**
     * The grant results, in the order the permissions were requested.
     */
    public int[] getPermissions() {
        return grantResults;
    }
}
