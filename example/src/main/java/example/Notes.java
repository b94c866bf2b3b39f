package example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.sessions.Session;

/**
 * Stores each line read from standard input as a note, then prints the notes and the table and
 * columns that the current mapping uses. One EntityManager lives for the whole run.
 */
public class Notes {

  public static void main(String[] args) throws IOException {
    EntityManagerFactory emf = Persistence.createEntityManagerFactory("notes");
    EntityManager em = emf.createEntityManager();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    System.out.println("Type a note a line; end with Ctrl-D.");
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      // Lines of only whitespace are skipped; any other line is stored as typed, untrimmed.
      if (line.trim().isEmpty()) {
        System.out.println("An empty note is not stored.");
        continue;
      }
      // Each note commits in its own transaction, so a later failure leaves earlier notes stored.
      em.getTransaction().begin();
      em.persist(new Note(line));
      em.getTransaction().commit();
      // The descriptor is looked up for each note, so the output shows the mapping at that moment.
      ClassDescriptor descriptor = em.unwrap(Session.class).getClassDescriptor(Note.class);
      System.out.println("Table " + descriptor.getTableName() + ", columns " + descriptor.getFields());
      for (Note note : em.createQuery("SELECT n FROM Note n ORDER BY n.id", Note.class).getResultList()) {
        System.out.println("  " + note.id + ": " + note.text);
      }
    }
    em.close();
    emf.close();
  }
}
