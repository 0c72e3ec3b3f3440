package com.zensalia.zensalia.project.interfaces;

public interface CCCustomFragmentInterface {
    /**
     * force is boxed, so unboxing it in an implementation fails on null.
     */
    void refreshContent(Boolean force);
}
