/*
 * Holds a parsed REST response whose header fields are stored as raw strings in a Head object. The
 * Head is created together with the result, so getHead never returns null. The status code stays
 * as text and is converted to an enum only when read, and any unrecognised value maps to UNKNOWN.
 */
package jp.co.zennedor.lyrimokit;

class RestResult {

    private Head head = new Head();

    public Head getHead() {
        return head;
    }


    public static class Head {

        enum RestStatusCode {
            SUCCESS(0, ""),
            SERVICE_KEY_ERROR(1, "Service Key Error"),
            IP_ADDRESS_ERROR(2, "IP Address Error"),
            ACCESS_TOKEN_ERROR(3, "Access Token Error"),
            PARAMETER_ERROR(4, "Parameter Error"),
            RESOURCE_NOT_FOUND_ERROR(5, "Resource Not Found"),
            UNKNOWN(99, "Unkown Error");

            /**
             * Numeric code as it appears in responses; both getInstance lookups match against it.
             */
            private int statusCode;
            private String message;

            RestStatusCode(int statusCode, String message) {
                this.statusCode = statusCode;
                this.message = message;
            }

            /**
             * Compares each constant's decimal text with the input. For example, "5" gives
             * RESOURCE_NOT_FOUND_ERROR, while "05", " 5" or null fall through to UNKNOWN because
             * equals needs an exact match.
             */
            public static RestStatusCode getInstance(String statusCode) {

                for (RestStatusCode status : RestStatusCode.values()) {
                    if (String.valueOf(status.getStatusCode()).equals(statusCode)) {
                        return status;
                    }
                }
                return UNKNOWN;
            }

            /**
             * The same linear scan for a numeric code: 3 gives ACCESS_TOKEN_ERROR, and 42 gives
             * UNKNOWN.
             */
            public static RestStatusCode getInstance(int statusCode) {

                for (RestStatusCode status : RestStatusCode.values()) {
                    if (status.getStatusCode() == statusCode) {
                        return status;
                    }
                }
                return UNKNOWN;
            }

            public int getStatusCode() {
                return statusCode;
            }

            public String getMessage() {
                return message;
            }
        }

        public static final String TAG_NAME = "HEAD";

        /**
         * Raw status text from the response. getStatusCode converts it on every call, so a value
         * that was never set reads back as UNKNOWN rather than null.
         */
        private String statusCode;
        private String requestUri;
        private String requestMethod;
        private String requestDatetime;
        private String requestToken;
        private String accessToken;
        private String userId;
        private String type;

        public RestStatusCode getStatusCode() {
            return RestStatusCode.getInstance(this.statusCode);
        }

        /**
         * Accepts any string without validation; a bad code shows up only as UNKNOWN when it is
         * read back.
         */
        public void setStatusCode(String statusCode) {
            this.statusCode = statusCode;
        }

        public String getRequestUri() {
            return requestUri;
        }

        public void setRequestUri(String requestUri) {
            this.requestUri = requestUri;
        }

        public String getRequestMethod() {
            return requestMethod;
        }

        public void setRequestMethod(String requestMethod) {
            this.requestMethod = requestMethod;
        }

        public String getRequestDatetime() {
            return requestDatetime;
        }

        public void setRequestDatetime(String requestDatetime) {
            this.requestDatetime = requestDatetime;
        }

        public String getRequestToken() {
            return requestToken;
        }

        public void setRequestToken(String requestToken) {
            this.requestToken = requestToken;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

    }
}
