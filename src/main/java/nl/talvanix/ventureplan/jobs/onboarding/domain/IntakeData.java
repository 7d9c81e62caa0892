/*
 * Immutable holder of one intake: the e-mail, an Optional KVK number and the answers are fixed at
 * construction and returned as given, the answers map by reference without a copy, so an absent
 * KVK number is Optional.empty rather than null.
 */
package nl.talvanix.ventureplan.jobs.onboarding.domain;

import java.util.Map;
import java.util.Optional;

/**
 * Intake-gegevens van een aanvraag: e-mail, optioneel kvk-nummer en de antwoorden uit de payload.
 */
public class IntakeData {
  private final String email;
  private final Optional<String> kvk;
  private final Map<String, String> answers;

  public IntakeData(String email, Optional<String> kvk, Map<String, String> answers) {
    this.email = email;
    this.kvk = kvk;
    this.answers = answers;
  }

  public String getEmail() { return this.email; }
  public Optional<String> getKvk() { return this.kvk; }
  public Map<String, String> getAnswers() { return this.answers; }

  @Override
  public String toString() {
    // An empty kvk prints as null rather than as Optional.empty.
    return new StringBuilder("IntakeData [email=").append(this.email)
      .append(", kvk=").append(this.kvk.orElse(null))
      .append(", answers=").append(this.answers).append("]").toString();
  }
}
