/*
 * Only empty nested types: User has no fields, so it carries no data.
 */
package com.cynodor.bean;

/**
 * Users who liked a show; the screens only declare lists of Data.User so far.
 */
public class ProtocolLaudList {
    public class Data {
        public class User {
        }
    }
}
