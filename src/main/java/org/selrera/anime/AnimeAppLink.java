/*
 * Turns an incoming link into a canonical https address on anime-site.example, or returns null
 * when the link is not one it recognises. The landing path is accepted under either scheme and
 * keeps its fragment. Share links are accepted only over https and become a watch or title
 * fragment route.
 */
package org.selrera.anime;

import java.net.URI;

final class AnimeAppLink {
    static String target(String value) {
        try {
            URI uri = new URI(value);
            boolean https = "https".equalsIgnoreCase(uri.getScheme());
            boolean app = "demo-anime".equalsIgnoreCase(uri.getScheme());
            // Only https or demo-anime links are accepted, and only for anime-site.example with no
            // user info and no explicit port.
            if ((!https && !app) || !"anime-site.example".equalsIgnoreCase(uri.getHost())
                    || uri.getUserInfo() != null || uri.getPort() != -1) {
                return null;
            }
            String path = uri.getRawPath();
            // The raw fragment is copied unchanged, so an anchor on either form of the landing
            // path survives.
            if ("/anime".equals(path) || "/anime/".equals(path)) {
                return "https://anime-site.example/anime/"
                        + (uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment());
            }
            // The share id must be exactly one non-empty path segment; deeper paths are rejected.
            if (!https || path == null || !path.matches("/anime/api/share/[^/]+")) {
                return null;
            }
            String shareId = path.substring("/anime/api/share/".length());
            String episode = null;
            String preference = null;
            if (uri.getRawQuery() != null) {
                // Values stay percent-encoded as received. Parameters without '=' or with an empty
                // value are ignored, and a later duplicate replaces an earlier one.
                for (String parameter : uri.getRawQuery().split("&")) {
                    int split = parameter.indexOf('=');
                    if (split < 0) {
                        continue;
                    }
                    String name = parameter.substring(0, split);
                    String parameterValue = parameter.substring(split + 1);
                    if ("episode".equals(name) && !parameterValue.isEmpty()) {
                        episode = parameterValue;
                    }
                    if ("provider".equals(name) && !parameterValue.isEmpty()) {
                        preference = parameterValue;
                    }
                }
            }
            if (episode != null) {
                return "https://anime-site.example/anime/#watch/" + shareId + "?episode=" + episode
                        + (preference == null ? "" : "&provider=" + preference);
            }
            return "https://anime-site.example/anime/#title/" + shareId;
        } catch (Exception ignored) {
            return null;
        }
    }
}
