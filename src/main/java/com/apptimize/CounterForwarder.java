package com.apptimize;

public class CounterForwarder {
  final ActivityOwner owner;

    /**
     *
     * @param owner the owner of the CounterForwarder
     */
    public CounterForwarder(ActivityOwner owner) {
        this.owner = owner;
    }

    /**
     *
     * @param counter the counter value
     */
    public void recordLong(Long counter) {
      if(counter != null) {
          owner.store.putLong(counter);
      }
    }

    /**
     *
     * @param counter the counter value
     */
    public void recordString(String counter) {
        owner.store.putString(counter);
    }

    public void forward(Long id) {
        recordLong(id);
    }

}
