/*
 * HTTP method for a request; only POST reports that it writes request output.
 */
package jp.co.zennedor.lyrimokit;

enum RequestMethod {
    GET,
    POST;

    public boolean isOutput(){
        switch (this){
            case POST:
                return true;
            case GET:
            default:
                return false;
        }
    }

}
