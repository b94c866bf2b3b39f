/*
 * JPA entity with a generated id and one text field in column TEXT; the provider uses the
 * no-argument constructor.
 */
package example;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/** Its table is named in META-INF/orm.xml. */
@Entity
public class Note {
  @Id
  @GeneratedValue
  Long id;

  @Column(name = "TEXT")
  String text;

  protected Note() {
  }

  Note(String text) {
    this.text = text;
  }
}
