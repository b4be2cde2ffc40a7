/*
 * Builds and parses forum web and API addresses on top of android.net.Uri. Outgoing requests go
 * through buildUri, which starts from the HTTPS API authority unless another authority is given,
 * and appends query parameters that often come from a QueryBuilder map. Incoming links are read
 * back by the parse methods, which first try a single short page name such as a thread or forum
 * page and then fall back to query parameters. parseTagLink turns HTML anchors in post text into
 * clickable spans, and resolveFilePath maps content or file Uris to local paths.
 */
package com.miui.miuibbs.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;

import com.miui.miuibbs.BuildConfig;
import com.miui.miuibbs.widget.DownloadableSpan;
import com.miui.miuibbs.widget.ViewableSpan;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UriUtil {
    public static final String URI_PATH_SEPARATOR = "/";
    /**
     * Short forum page name: forum-12-3.html gives 12 as group 1, the forum id.
     */
    public static final String PATTERN_FORUM_PATH_SHORT = "forum-([0-9]+)-([0-9]+)\\.html";
    /**
     * Second forum page form: type-7-1.html gives 7 as group 1, which parseFidFromUri also returns
     * as the forum id.
     */
    public static final String PATTERN_FORUM_PATH_SHORT_2 = "type-([0-9]+)-([0-9]+)\\.html";
    /**
     * Thread page name with three numbers, such as thread-345-2-1.html; only the first, the thread
     * id 345, is captured.
     */
    public static final String PATTERN_TOPIC_PATH_SHORT = "thread-([0-9]+)-([0-9]+)-[0-9]+\\.html";
    /**
     * One entry of a Link header, such as <abc?page=2>; rel="next". Group 1 is the address.
     */
    public static final String PATTERN_NEXT_PAGE_LINK = "<([^>]*)>[^,<]*rel=\"?next\"?";

    /**
     * The address of the Link header's entry whose rel is next, wherever it stands, or noNextPage
     * when the header has none.
     */
    public static String getNextPageLink(String linkHeader, String noNextPage) {
        // The [^,<]* part keeps a match inside one entry, so a rel=next that belongs to a later
        // entry is never paired with an earlier address.
        Matcher matcher = Pattern.compile(PATTERN_NEXT_PAGE_LINK).matcher(linkHeader);
        return matcher.find() ? matcher.group(1) : noNextPage;
    }

    public static Uri getRemoteAuthority() {
        return new Uri.Builder().scheme("https").authority(BuildConfig.AUTHORITY_API).build();
    }

    public static Uri buildUri(String path) {
        return buildUri(path, null);
    }

    public static Uri buildUri(Uri authority, String path) {
        return buildUri(authority, path, null);
    }

    public static Uri buildUri(String path, Map<String, String> nameValuePairs) {
        return buildUri(getRemoteAuthority(), path, nameValuePairs);
    }

    public static Uri buildUri(Uri authority, String path, Map<String, String> nameValuePairs) {
        // A null authority falls back to the HTTPS API authority, so buildUri(null, path, params)
        // gives the same result as buildUri(path, params).
        Uri.Builder builder = (authority != null) ? authority.buildUpon() : getRemoteAuthority().buildUpon();

        if (!TextUtils.isEmpty(path)) {
            builder.path(path);
        }

        if (nameValuePairs != null) {
            Set<Map.Entry<String, String>> set = nameValuePairs.entrySet();
            // Values are encoded by appendQueryParameter, and pairs follow the map's iteration
            // order, which a HashMap-backed map does not fix.
            for (Map.Entry<String, String> entry : set) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue()).build();
            }
        }

        return builder.build();
    }

    public static String parseUidFromUri(Uri uri) {
        Set<String> names = uri.getQueryParameterNames();
        // Checking the name set first yields null for an absent parameter; getQueryParameterNames
        // needs a hierarchical Uri.
        return names.contains("uid") ? uri.getQueryParameter("uid") : null;
    }

    public static String parsePageFromUri(Uri uri) {
        Set<String> names = uri.getQueryParameterNames();
        return names.contains("page") ? uri.getQueryParameter("page") : null;
    }

    public static String parsePidFromUri(Uri uri) {
        // A pid is reported only when the Uri also names a thread through a thread page name or a
        // tid or ptid parameter; otherwise the result is null even if pid is present.
        String tid = parseTidFromUri(uri);
        if (tid == null) {
            return null;
        }

        Set<String> names = uri.getQueryParameterNames();
        return names.contains("pid") ? uri.getQueryParameter("pid") : null;
    }

    public static String parseModeFromUri(Uri uri) {
        Set<String> names = uri.getQueryParameterNames();
        return names.contains("mode") ? uri.getQueryParameter("mode") : null;
    }

    public static String parseFidFromUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // Page names count only when the path is exactly one segment: /forum-12-3.html gives 12,
        // but /a/forum-12-3.html falls through to the fid parameter.
        if (segments != null && segments.size() == 1) {
            String pathSegment = segments.get(0);
            Pattern patternShort = Pattern.compile(PATTERN_FORUM_PATH_SHORT);
            Pattern patternShort2 = Pattern.compile(PATTERN_FORUM_PATH_SHORT_2);
            Matcher matcherShort = patternShort.matcher(pathSegment);
            Matcher matcherShort2 = patternShort2.matcher(pathSegment);
            if (matcherShort.matches()) {
                return matcherShort.group(1);
            } else if (matcherShort2.matches()) {
                return matcherShort2.group(1);
            }
        }

        Set<String> names = uri.getQueryParameterNames();
        return names.contains("fid") ? uri.getQueryParameter("fid") : null;
    }

    public static String parseTidFromUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // /thread-345-2-1.html yields 345; any other path falls through to the query parameters.
        if (segments != null && segments.size() == 1) {
            String pathSegment = segments.get(0);
            Pattern patternShort = Pattern.compile(PATTERN_TOPIC_PATH_SHORT);
            Matcher matcherShort = patternShort.matcher(pathSegment);
            if (matcherShort.matches()) {
                return matcherShort.group(1);
            }
        }

        Set<String> names = uri.getQueryParameterNames();
        // tid is preferred over ptid: ?tid=5&ptid=9 gives 5, while ?ptid=9 gives 9.
        return names.contains("tid") ? uri.getQueryParameter("tid"):
                names.contains("ptid") ? uri.getQueryParameter("ptid") : null;
    }

    public static Uri formatUriFromTid(String tid) {
        // Produces the single-segment page name that parseTidFromUri reads back, so
        // formatUriFromTid("345") parses again to "345".
        return new Uri.Builder().scheme("http").authority(BuildConfig.AUTHORITY_MIUI).path("thread-" + tid + "-1-1.html").build();
    }

    /**
     * Group 1 is the double-quoted href; matching is case-sensitive on "<a ", the lazy parts stop
     * at the first </a>, and without DOTALL an anchor that spans a line break is not matched.
     */
    public static final String PATTERN_TAG_LINK = "<a .*?href=\"(.*?)\".*?>.*?<\\/a>";

    /**
     * Example: see <a href="x?mod=attachment&amp;aid=5">f.zip</a> now becomes see f.zip now, with
     * a DownloadableSpan for x?mod=attachment&aid=5 covering f.zip; other hrefs get a
     * ViewableSpan.
     */
    public static SpannableStringBuilder parseTagLink(String content) {
        Pattern pattern = Pattern.compile(PATTERN_TAG_LINK);
        Matcher matcher = pattern.matcher(content);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        int prevEnd = 0;
        while (matcher.find()) {
            String htmlLink = matcher.group();
            // Text between the previous anchor and this one is copied verbatim before prevEnd
            // moves past the whole anchor.
            builder.append(content.substring(prevEnd, matcher.start()));
            prevEnd = matcher.end();

            // Unescapes entities such as &amp; so the query parameters below parse correctly.
            String href = Html.fromHtml(matcher.group(1)).toString();
            Uri hrefUri = Uri.parse(href);

            String mod  = null;
            // Opaque hrefs such as a mailto link are not queried, so mod stays null and they get a
            // ViewableSpan.
            if (hrefUri.isHierarchical()) {
                mod = hrefUri.getQueryParameter("mod");
            }

            // The inner text runs from the first > of the match to its last </a>, so markup nested
            // in the anchor stays as raw text.
            String title = htmlLink.substring(htmlLink.indexOf(">") + 1, htmlLink.lastIndexOf("</a>"));
            int start = builder.length();
            int end = start + title.length();

            URLSpan urlSpan;
            if ("attachment".equals(mod)) {
                urlSpan = new DownloadableSpan(href, title);
            } else {
                urlSpan = new ViewableSpan(href);
            }

            builder.append(title).setSpan(urlSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Text after the last anchor, or all of content when nothing matched, is kept here.
        if (prevEnd < content.length()) {
            builder.append(content.substring(prevEnd, content.length()));
        }

        return builder;
    }

    public static Uri parseUrl(String url) {
        Uri uri = Uri.parse(url);
        if (uri.getAuthority() == null) {
            Uri.Builder builder = new Uri.Builder().scheme("http").authority(BuildConfig.AUTHORITY_MIUI);
            uri = Uri.parse(builder.toString() + (url.startsWith(URI_PATH_SEPARATOR) ? url : URI_PATH_SEPARATOR + url));
        }

        return uri;
    }

    public static Uri buildFileUri(String path) {
        return new Uri.Builder().scheme("file").path(path).build();
    }

    public static String resolveFilePath(Context context, Uri uri) {
        String path = null;
        if (uri != null) {
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                // The empty string means a failed query, an empty cursor or a missing data column
                // returns "" instead of null; null comes only from a null Uri or a scheme other
                // than content and file.
                path = "";
                String column = MediaStore.Images.ImageColumns.DATA;
                Cursor cursor = null;

                try {
                    cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(column);
                        path = cursor.getString(columnIndex);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                path = uri.getPath();
            }
        }

        return path;
    }

    /**
     * Keys are unique, so a repeated put replaces the earlier value.
     */
    public static class QueryBuilder {
        private final Map<String, String> map = new HashMap<String, String>();

        /**
         * Creates a {@code QueryBuilder} that doesn't have initial params.
         */
        public QueryBuilder() {
        }

        /**
         * Creates a {@code QueryBuilder} with initial params specified by {@code map}.
         *
         * @param map initial params
         */
        public QueryBuilder(Map<String, String> map) {
            this.map.putAll(map);
        }

        /**
         * Add param with the specified key-value pair. The pair is ignored if {@code key} or
         * {@code value} is {@code null}.
         *
         * @param key   the key to build
         * @param value the corresponding value
         * @return this builder
         */
        public QueryBuilder put(String key, String value) {
            if (key != null && value != null) {
                map.put(key, value);
            }

            return this;
        }

        /**
         * Add an array param with the specified array name and value. All the parameters of the
         * specified array are specified together. Nothing is added if {@code key} or
         * {@code value} is {@code null} or {@code value} is empty.
         *
         * @param key   the array name to build
         * @param value the corresponding array value
         * @return this builder
         */
        public QueryBuilder putArray(String key, String[] value) {
            if (key != null && value != null && value.length > 0) {
                for (int i = 0; i < value.length; i++) {
                    // Keys become key[0], key[1] and so on; only the array is checked, so a null
                    // element is stored as a null value.
                    map.put(key + "[" + i + "]", value[i]);
                }
            }

            return this;
        }

        /**
         * Builds this {@code QueryBuilder} and returns the result. The returned {@code Map} can't
         * be modified.
         *
         * @return query params map
         */
        public Map<String, String> build() {
            // The result is a view of this builder's map, so later put calls still show through
            // it.
            return Collections.unmodifiableMap(map);
        }
    }

    public static QueryBuilder queryBuilder() {
        return new QueryBuilder();
    }

    public static boolean checkUri(String url) {
        Uri uri = Uri.parse(url);
        return uri.getScheme() != null || uri.getAuthority() != null;
    }

}
