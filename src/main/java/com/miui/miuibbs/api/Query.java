/*
 * Names and fixed values for request query parameters, all kept as strings. Key holds parameter
 * names and Param holds values; several constants in each share one string, so two names can set
 * the same parameter.
 */
package com.miui.miuibbs.api;

public class Query {

    /**
     * Parameter names, grouped by the request types the inline comments give.
     */
    public static class Key {

        //general
        public static final String FROM_CLIENT = "fromClient";
        public static final String QUERY = "query";
        public static final String TYPE = "type";
        /**
         * Param.SEARCH_TYPE_TOPIC and SEARCH_TYPE_FORUM hold the values named for this parameter.
         */
        public static final String SEARCH_TYPE = "searchType";

        //subscribe和unsubscribe
        public static final String FID = "fid";
        /**
         * UID and TOUID further down are different parameters, uid and touid.
         */
        public static final String UID = "uid";

        //getdevice
        public static final String DEVICE = "device";

        //forums and timeline、search
        public static final String PAGE = "page";
        public static final String LENGTH = "length";
        public static final String NAME = "name";
        public static final String STATUS = "status";
        /**
         * orderBy is camel case while most names here are lower case; the request carries the
         * exact string.
         */
        public static final String ORDER_BY = "orderBy";

        //thread for forums and timeline
        public static final String LASTPOST = "lastpost";

        //detail
        public static final String TID = "tid";
        public static final String AUTHORID = "authorid";
        public static final String MODE = "mode";

        //like
        public static final String SPECIAL = "special";
        public static final String REWARD_PRICE = "rewardprice";

        //favorite、report、pm
        public static final String MOD = "mod";
        //use tid
        public static final String PID = "pid";
        /**
         * PID and PPID are separate parameters, pid and ppid.
         */
        public static final String PPID = "ppid";

        //reply
        public static final String TYPEID = "typeid";
        /**
         * TYPEID just above and TYPE_ID under notification are both "typeid", so either sets the
         * same parameter.
         */
        public static final String SUBJECT = "subject";
        public static final String MESSAGE = "message";
        public static final String REPLYTO = "replyTo";
        public static final String FEEDBACK_ID = "feedbackId";
        public static final String FEEDBACK_OPTION = "options";

        //posttopics
        public static final String QUERY_KEY_PTID = "ptid";

        //privatemessage
        public static final String TOUID = "touid";
        /**
         * ATTACHS is sent under the name attachnew.
         */
        public static final String ATTACHS = "attachnew";

        //notification
        public static final String TYPE_ID = "typeid";
        //use page, length

        //mark
        public static final String REVERSE = "reverse";

        //report
        public static final String RID = "rid";
        /**
         * Param.RTYPE_THREAD and RTYPE_POST hold the values named for rtype.
         */
        public static final String RTYPE = "rtype";

        //checkin, check info
        public static final String YEAR = "year";
        public static final String MONTH = "month";

        // setnickname
        public static final String NICKNAME = "nickname";
        public static final String LEVEL = "level";
        /**
         * GENDER is sent under the name sex.
         */
        public static final String GENDER = "sex";
        public static final String NATIONALITY = "nationality";
        public static final String BIRTHYEAR = "birthYear";
        public static final String BIRTHMONTH = "birthMonth";
        public static final String BIRTHDAY = "birthDay";
        public static final String RESIDE_PROVINCE = "resideProvince";
        public static final String RESIDE_CITY = "resideCity";
        public static final String RESIDE_DIST = "resideDist";
        public static final String QQ_NUMBER = "qqNumber";
        public static final String PHONE_NUMBER = "phoneNumber";
        public static final String SIGNATURE = "signature";

        // multi thread
        public static final String JSON_PARAMS = "jsonParams";

        public static final String PARENT = "parent";
        public static final String OFFSET = "offset";
        public static final String LIMIT = "limit";
        public static final String LAST_POSITION = "lastposition";
        /**
         * LAST_POST and LASTPOST above are both "lastpost".
         */
        public static final String LAST_POST = "lastpost";

        /**
         * MISSION_ID uses the plain name id.
         */
        public static final String MISSION_ID = "id";

    }

    /**
     * Fixed parameter values, numbers included, all kept as strings.
     */
    public static class Param {
        /**
         * INT_TRUE and DEVICE are both "1" and differ only in name.
         */
        public static final String INT_TRUE = "1";

        // device type
        public static final String DEVICE = "1";

        // search type
        public static final String SEARCH_TYPE_TOPIC = "0";
        public static final String SEARCH_TYPE_FORUM = "3";

        // search page size
        public static final String SEARCH_FORUM_OFFSET = "0";
        /**
         * The search offset and length are the strings "0" and "4", not ints.
         */
        public static final String SEARCH_FORUM_LENGTH = "4";

        // subscribe and unsubscribe
        public static final String REPLIES = "replies";
        public static final String VIEWS = "views";
        public static final String POST = "post";
        public static final String FAVORITE = "favorite";

        // general
        public static final String MY = "my";

        // reply
        public static final String RTYPE_THREAD = "thread";
        /**
         * RTYPE_POST and POST above are both "post".
         */
        public static final String RTYPE_POST = "post";

        public static final String DATELINE = "dateline";
        public static final String ATTACHMENT = "attachment";
    }

}
