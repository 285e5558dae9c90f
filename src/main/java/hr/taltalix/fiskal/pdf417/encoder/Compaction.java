package hr.taltalix.fiskal.pdf417.encoder;

/**
 * Enum koji specificira nacin kompakcije podataka za PDF417.
 *
 */
public enum Compaction {

  /**
   * Automatski dopusta encoderu da odabere compaction mode za stvaranje najkompaktnijeg koda iz SVIH ulaznih podataka.
   * Razmatraju se svi moduli TEXT, BYTE i NUMERIC mode.
   */
  AUTO,

  /**
   * Ogranicava codeword mode na TEXT compaction.
   */
  TEXT,

  /**
   * Ogranicava codeword mode na BYTE compaction.
   */
  BYTE,

  /**
   * Ogranicava codeword mode na NUMERIC compaction.
   */
  NUMERIC
}
