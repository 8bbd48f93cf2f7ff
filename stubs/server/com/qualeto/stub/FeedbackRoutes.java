/*
 * Part of the Qualeto API server stand-in: feedback, kept as it was received.
 */
package com.qualeto.stub;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FeedbackRoutes {
    public final List<String> descriptions = new CopyOnWriteArrayList<>();

    static FeedbackRoutes install(QualetoServer server) {
        FeedbackRoutes feedback = new FeedbackRoutes();
        server.route("feedback", request -> {
            feedback.descriptions.add(request.param("description"));
            return new HashMap<String, Object>();
        });
        return feedback;
    }
}
