package com.calvodex.sdpod.v3api;

public class APIRequest {
    public com.calvodex.sdpod.v3api.APIRequest.ExecutionResult er;
    public com.calvodex.sdpod.v3api.APIRequest.Result result;
    public static class ExecutionResult {
        public com.calvodex.sdpod.v3api.message.MessageType getFinalStatus() { throw new UnsupportedOperationException(); }
        public org.json.JSONObject getResultJSON(com.calvodex.sdpod.v3api.EntityOperation a0) { throw new UnsupportedOperationException(); }
    }

    public static class Result {
        public com.calvodex.sdpod.v3api.APIRequest.ExecutionResult er;
        public org.json.JSONObject getResultJSON(com.calvodex.sdpod.v3api.EntityOperation a0) { throw new UnsupportedOperationException(); }
    }

}
