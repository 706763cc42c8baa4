/*
 * run creates a CommentManager and has it check the comment state.
 */
package cn.m4399.operate;

import cn.m4399.operate.comment.CommentManager;

/**
 * Jobs the SDK starts by itself once the game may run: the automatic comment prompt.
 */
class StartupTasks {

    void run() {
        new CommentManager().checkCommentState();
    }
}
