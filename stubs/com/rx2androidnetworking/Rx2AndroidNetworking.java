// Stand-in for Fast Android Networking's RxJava2 flavour (com.rx2androidnetworking), which no registry serves:
// it really sends the POST and parses the JSON answer.
package com.rx2androidnetworking;

import static java.nio.charset.StandardCharsets.UTF_8;

import io.reactivex.Observable;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class Rx2AndroidNetworking {

    public static PostRequestBuilder post(String url) {
        return new PostRequestBuilder(url);
    }

    public static class PostRequestBuilder {
        private final String url;
        private final StringBuilder body = new StringBuilder();
        private String contentType = "application/x-www-form-urlencoded";

        PostRequestBuilder(String url) {
            this.url = url;
        }

        public PostRequestBuilder addBodyParameter(String key, String value) {
            body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(key, UTF_8)).append('=').append(URLEncoder.encode(value, UTF_8));
            return this;
        }

        public PostRequestBuilder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        /**
         * Here build() returns the builder itself. In Fast Android Networking it returns a request
         * object.
         */
        public PostRequestBuilder build() {
            return this;
        }

        public Observable<JSONObject> getJSONObjectObservable() {
            return Observable.fromCallable(new Callable<JSONObject>() {
                @Override
                public JSONObject call() throws Exception {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", contentType);
                    OutputStream out = connection.getOutputStream();
                    out.write(body.toString().getBytes(UTF_8));
                    out.close();
                    Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
                    return new JSONObject(scanner.hasNext() ? scanner.next() : "");
                }
            });
        }
    }
}
