/*
 * Picks a share message resource by how many inject tasks the data model reports, and fills it in
 * with their app names.
 */
package com.elnenex.util;

import android.content.Context;

import com.elnenex.R;
import com.elnenex.model.X8DataModel;
import com.elnenex.model.X8DataModel.AppTaskModel;

import java.util.List;

public final class ShareTextBuilder {

    public static String buildShareContent(Context context) {
        String shareContent;
        List<AppTaskModel> tasks = X8DataModel.getInstance(context).getInjectTasks();
        // When AppUtils.isListEmpty reports no tasks, the text includes no app names.
        if (AppUtils.isListEmpty(tasks)) {
            shareContent = context.getString(R.string.share_content0);
        } else {
            int taskCount = tasks.size();
            // One or two tasks fill in each name; three or more fill in the first three names plus
            // the total count, so five tasks show three names and 5.
            if (taskCount == 1) {
                shareContent = context.getString(R.string.share_content1, tasks.get(0).appName);
            } else if (taskCount == 2) {
                shareContent = context.getString(R.string.share_content2, tasks.get(0).appName,
                        tasks.get(1).appName);
            } else {
                shareContent = context.getString(R.string.share_content3, tasks.get(0).appName,
                        tasks.get(1).appName, tasks.get(2).appName, taskCount);
            }

        }
        return shareContent;


    }
}
