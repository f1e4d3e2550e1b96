/*
 * Packages the outcome of one internal API operation. The constructor creates the ExecutionResult
 * once and links it into Result, which only delegates to it. Callers reach the status through er
 * and the JSON through either path.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.MessageType;

import org.json.JSONObject;

/**
 * Outcome of an internal API call: the final status and the response JSON of the operation that
 * ran. er and result.er are the same ExecutionResult.
 */
public class APIRequest {
    public APIRequest.ExecutionResult er;
    public APIRequest.Result result;

    public APIRequest(EntityOperation operation, MessageType finalStatus, JSONObject resultJSON) {
        this.er = new ExecutionResult(operation, finalStatus, resultJSON);
        this.result = new Result();
        this.result.er = this.er;
    }

    public static class ExecutionResult {
        /**
         * These fields are set only in the constructor and have no setters, so the outcome never
         * changes afterwards.
         */
        private EntityOperation operation;
        private MessageType finalStatus;
        private JSONObject resultJSON;

        ExecutionResult(EntityOperation operation, MessageType finalStatus, JSONObject resultJSON) {
            this.operation = operation;
            this.finalStatus = finalStatus;
            this.resultJSON = resultJSON;
        }

        public MessageType getFinalStatus() {
            return this.finalStatus;
        }

        /** The response JSON of the given operation; an empty object for an operation that did not run. */
        public JSONObject getResultJSON(EntityOperation operation) {
            // Operations are compared by identity. Another operation, or a null stored JSON, gives
            // a fresh empty object on each call, so changes made to it are not kept.
            return (operation == this.operation && this.resultJSON != null) ? this.resultJSON : new JSONObject();
        }
    }

    public static class Result {
        public APIRequest.ExecutionResult er;

        public JSONObject getResultJSON(EntityOperation operation) {
            // Delegates to the shared ExecutionResult that the APIRequest constructor sets.
            return this.er.getResultJSON(operation);
        }
    }

}
