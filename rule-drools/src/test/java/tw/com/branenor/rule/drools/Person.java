/*
 * Immutable fact with a name and an age, matched by Person patterns in the Drools tests and read
 * through getAge and getName.
 */
package tw.com.branenor.rule.drools;

public class Person {

  private final String name;
  private final int age;

  public Person(String name, int age) {
    this.name = name;
    this.age = age;
  }

  public String getName() {
    return name;
  }

  public int getAge() {
    return age;
  }
}
