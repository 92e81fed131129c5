/*
 * Checked exception carrying a GraphQL error message, which getMessage returns instead of the
 * superclass's message.
 */
package com.seldevo.handheld.treadreader_handheld.CloudUploader;

class GraphQLException extends Exception {
    private String message;
    public GraphQLException(String message) {
        super();
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
