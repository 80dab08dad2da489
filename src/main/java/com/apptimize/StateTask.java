/*
 * Manager task that, while holding the manager's lock, moves a pending manager to active and
 * activates it, or resumes a suspended one; any other state is left unchanged.
 */
package com.apptimize;

class StateTask implements Manager.Task {
  final Manager manager;

  StateTask(Manager manager) {
    this.manager = manager;
  }

  @Override
  public void transition() {
    synchronized (manager) {
      ApptimizeLogger.debugLocal(Manager.TAG, ("") + manager.state);
      // The state is set to ACTIVE before activate runs, and both happen inside the lock.
      if (manager.state == ManagerState.PENDING) {
        manager.state = ManagerState.ACTIVE;
        manager.activate();
      } else if (manager.state == ManagerState.SUSPENDED) {
        manager.resume();
      }
    }
  }

  @Override
  public void scheduleNext() {
    manager.scheduler.schedule(5L);
  }
}
