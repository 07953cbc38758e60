package org.jalvirix.updatesys.client;

import java.util.ArrayList;
import java.util.List;

import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.updatesys.transport.exchange.batch.JobRequest;

/**
 * Jobs sent in one request by UpdateClient.batchRequest; afterwards each job holds its answer.
 */
public class UpdateClientBatchRequest {

    private final List<JobRequest> jobs = new ArrayList<JobRequest>();

    /**
     * Jobs are kept in the order they are added; null is not rejected.
     */
    public void add(JobRequest job) {
        jobs.add(job);
    }

    /**
     * Returns the live list, not a copy, so changes made through it change what is sent.
     */
    public List<JobRequest> getJobs() {
        return jobs;
    }

    /**
     * the HTTP client that sends this request
     */
    public HttpClientInterface getHttpClient(UpdateClient client) {
        return client.getHttpClient();
    }
}
