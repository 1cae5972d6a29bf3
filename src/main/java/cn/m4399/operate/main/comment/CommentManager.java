package cn.m4399.operate.main.comment;

/**
 * The game-comment feature; SdkProvider holds the one instance.
 */
public class CommentManager {
}
