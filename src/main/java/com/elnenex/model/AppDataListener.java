/*
 * Callbacks for one app being added, removed or changed, each receiving that AppDataModel.
 */
package com.elnenex.model;

import com.elnenex.model.X8DataModel.AppDataModel;

public interface AppDataListener {

    void onAppAdded(AppDataModel app);

    void onAppRemoved(AppDataModel app);

    void onAppChanged(AppDataModel app);
}
