/*
 * Stands in for VK's image host (https://vk.com/images/), which can't be had: serves the users'
 * photo_* URLs that the VK stand-in (VKApiServer) hands out, "u<id>_<size>.jpg", as a plain
 * one-colour PNG of that size, from the stand-in server, to which HostRedirect points the host.
 */
package ru.pelraro.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VkPhotos {
    private static final Pattern PHOTO = Pattern.compile("/images/u\\d+_(\\d+)\\.jpg");

    private VkPhotos() {
    }

    /** Registers the image route on server and points VK's image host at it. */
    public static void serve(StandInServer server) {
        server.route("/images/", VkPhotos::photo);
        HostRedirect.redirect("vk.com", server.baseUrl());
    }

    private static void photo(HttpExchange exchange) throws IOException {
        Matcher photo = PHOTO.matcher(exchange.getRequestURI().getPath());
        if (!photo.matches()) {
            StandInServer.respond(exchange, 404, "{\"error\": \"Unknown image\"}");
            return;
        }
        int size = Math.max(1, Math.min(1000, Integer.parseInt(photo.group(1))));
        StandInServer.respondPng(exchange, size, size, 0x4a76a8);
    }
}
