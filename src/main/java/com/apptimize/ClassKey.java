/*
 * Composite map key made of a class, a name and an integer id; two keys are equal only when all
 * three parts match, with a null part matching only null.
 */
package com.apptimize;

class ClassKey {

  private final Class<?> type;
  private final String name;
  private final Integer id;

  public ClassKey(Class<?> type, String name, Integer id) {
    this.type = type;
    this.name = name;
    this.id = id;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing getClass rather than using instanceof means an instance of a subclass never equals
    // a plain ClassKey.
    if (o == null || getClass() != o.getClass()) return false;

    ClassKey classKey = (ClassKey) o;

    if (type != null ? !type.equals(classKey.type) : classKey.type != null) return false;
    if (name != null ? !name.equals(classKey.name) : classKey.name != null) return false;
    return id != null ? id.equals(classKey.id) : classKey.id == null;

  }

  @Override
  public int hashCode() {
    int counter = ExperimentItem.counter;
    // Standard 31-multiplier combination with 0 for a null part; parts hashing to 1, 2 and 3 give
    // (1*31+2)*31+3 = 1026.
    int result = type != null ? type.hashCode() : 0;
    result = 31 * result + (name != null ? name.hashCode() : 0);
    result = 31 * result + (id != null ? id.hashCode() : 0);
    if (CallCounter.counter != 0) {
      counter++;
      ExperimentItem.counter = counter;
    }
    return result;
  }
}
