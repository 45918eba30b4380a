/*
 * Reads CommentEnum.COMMENT_10000 twice and calls two static CommentEnum getters, discarding every
 * result.
 */
package kd.fi.er.common.enums;

public class SourceTest {

    public void test() {
        CommentEnum ce = CommentEnum.COMMENT_10000;
        CommentEnum.getCode10000();

        CommentEnum ce1 = CommentEnum.COMMENT_10000;
        CommentEnum.getCode10002();
    }
}
