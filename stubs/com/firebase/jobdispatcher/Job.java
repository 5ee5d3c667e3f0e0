// Stand-in for Firebase JobDispatcher's Job (com.firebase.jobdispatcher), which the registry does not
// serve: holds the service class and tag set on its Builder.
package com.firebase.jobdispatcher;

public final class Job implements JobParameters {
    private final Class<? extends JobService> service;
    private final String tag;

    private Job(Builder builder) {
        this.service = builder.service;
        this.tag = builder.tag;
    }

    @Override
    public String getTag() {
        return tag;
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> serviceClass) {
            this.service = serviceClass;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Job build() {
            return new Job(this);
        }
    }
}
