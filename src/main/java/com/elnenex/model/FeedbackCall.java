/*
 * Posts the device and the feedback as one JSON body. toJson leaves null fields out, so feedback
 * that is not about an app sends no app keys.
 */
package com.elnenex.model;

import org.json.JSONObject;

/**
 * Posts the user's feedback with this device's info; the listener gets 0 when the server stored it.
 */
final class FeedbackCall extends ServerCall {
    final DeviceInfo device;
    final FeedbackInfo info;
    final ServerApi.FeedbackListener listener;

    FeedbackCall(final ServerApi api, final DeviceInfo device, final FeedbackInfo info,
            final ServerApi.FeedbackListener listener) {
        super(api);
        this.device = device;
        this.info = info;
        this.listener = listener;
    }

    @Override
    Object load() throws Exception {
        // The reply is returned only so that load has a result; deliver passes on just the code.
        return api.request("feedback", new JSONObject().put("device", ServerApi.toJson(device))
                .put("feedback", ServerApi.toJson(info)));
    }

    @Override
    void deliver(int code, Object result) {
        listener.onResult(code);
    }
}
