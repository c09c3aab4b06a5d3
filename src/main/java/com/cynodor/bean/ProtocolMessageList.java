/*
 * Models one page of messages: a status code, a message and a Data block with the rows and a
 * hasNextPage flag. Message has a setter for nearly every field, so rows can be filled from the
 * local store as well as from an answer. Data and Message are inner classes, so each row keeps a
 * reference to its Data, and that Data to its ProtocolMessageList.
 */
package com.cynodor.bean;

import java.util.List;

/**
 * The answer to /v1/message/list/: one page of messages of a type. MessageDao builds messages
 * read from the local store as {@code new ProtocolMessageList().new Data().new Message()}.
 */
public class ProtocolMessageList {
    private String code;
    private String msg;
    private Data data;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Data getData() {
        return data;
    }

    public class Data {
        private List<Message> list;
        /**
         * Text, not a boolean, and null when the key is absent.
         */
        private String hasNextPage;

        public List<Message> getList() {
            return list;
        }

        public String getHasNextPage() {
            return hasNextPage;
        }

        public class Message {
            /**
             * id and user_id can be set as well as read, so a row from the local store carries the
             * same keys as one from the answer.
             */
            private String id;
            private String user_id;
            private String type;
            private String join_id;
            private String redirect_type;
            private String title;
            private String content;
            private String url;
            /**
             * Kept as text; sorting rows by it is a string sort, which matches time order only
             * when every value has the same fixed-width format.
             */
            private String create_time;

            public String getId() {
                return id;
            }

            public void setId(String id) {
                this.id = id;
            }

            public String getUser_id() {
                return user_id;
            }

            public void setUser_id(String user_id) {
                this.user_id = user_id;
            }

            public void setType(String type) {
                this.type = type;
            }

            public String getJoin_id() {
                return join_id;
            }

            public void setJoin_id(String join_id) {
                this.join_id = join_id;
            }

            public String getRedirect_type() {
                return redirect_type;
            }

            public void setRedirect_type(String redirect_type) {
                this.redirect_type = redirect_type;
            }

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public String getContent() {
                return content;
            }

            public void setContent(String content) {
                this.content = content;
            }

            public String getUrl() {
                return url;
            }

            public void setUrl(String url) {
                this.url = url;
            }

            public String getCreate_time() {
                return create_time;
            }

            public void setCreate_time(String create_time) {
                this.create_time = create_time;
            }
        }
    }
}
