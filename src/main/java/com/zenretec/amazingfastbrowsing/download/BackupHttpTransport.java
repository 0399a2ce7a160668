/*
 * Sends backup HTTP requests through one of two pinned HTTPS transports: reads use the download
 * route and writes use the upload route, both built with the given upload workload. When the
 * shared budget has a bandwidth controller, each request first takes a permit at background
 * priority. The permit is held until the returned response is closed or the request fails.
 */
package com.zenretec.amazingfastbrowsing.download;

import com.zenretec.amazingfastbrowsing.backup.BackupClient;
import com.zenretec.amazingfastbrowsing.net.AdaptiveBandwidthController;
import com.zenretec.amazingfastbrowsing.net.ConnectionRoute;
import com.zenretec.amazingfastbrowsing.net.PerformanceTuning;
import com.zenretec.amazingfastbrowsing.net.SharedRateBudget;

import java.io.IOException;
import java.net.URI;

public final class BackupHttpTransport implements BackupClient.Transport {
    private final PinnedHttpsTransport reads;
    private final PinnedHttpsTransport writes;
    private final SharedRateBudget budget;

    public BackupHttpTransport(ConnectionRoute.Provider downloadRouteProvider,
                               ConnectionRoute.Provider uploadRouteProvider,
                               SharedRateBudget budget) {
        this(downloadRouteProvider, uploadRouteProvider, budget, PerformanceTuning.Workload.UPLOAD);
    }

    public BackupHttpTransport(ConnectionRoute.Provider downloadRouteProvider,
                               ConnectionRoute.Provider uploadRouteProvider,
                               SharedRateBudget budget,
                               PerformanceTuning.Workload uploadWorkload) {
        reads = new PinnedHttpsTransport(downloadRouteProvider, uploadWorkload);
        writes = new PinnedHttpsTransport(uploadRouteProvider, uploadWorkload);
        // This background priority is what each request passes to the controller.
        this.budget = budget.withPriority(AdaptiveBandwidthController.Priority.BACKGROUND);
    }

    @Override public BackupClient.Response request(String method, String url,
            java.util.Map<String, String> headers, byte[] body, boolean upload,
            SharedRateBudget.Check check) throws IOException {
        AdaptiveBandwidthController controller = budget.controller();
        AdaptiveBandwidthController.Permit permit = controller == null ? null
                : controller.request(URI.create(url).getHost(),
                        !upload, budget.priority(), 4, check);
        try {
            SegmentedDownloader.Response response =
                    (upload ? writes : reads).request(method, url, headers, body, budget, check, upload);
            return new BackupClient.Response(response.status, response.headers, response.body,
                    () -> {
                        try { response.close(); }
                        finally { if (permit != null) permit.close(); }
                    });
        } catch (IOException | RuntimeException error) {
            // Releases the permit here because no response was handed out.
            if (permit != null) permit.close();
            throw error;
        }
    }

    @Override public void cancel() {
        reads.cancel();
        writes.cancel();
    }
}
