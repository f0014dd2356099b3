/*
 * Plain record of a comment: its text, creation time and author.
 */
package com.quatanix.model;

/** 评论 */
public class Comment {
    public long id;
    public String content;
    public long create_time;
    public Us user;
}
