package hr.taltalix.fiskal.pdf417;

/**
 * Kljucevi za hints mapu koja se šalje encoderima.
 */
public enum EncodeHintType {

  /**
   * Specificira razinu ispravljanja greske.
   */
  ERROR_CORRECTION,

  /**
   * Specificira skup znakova u kojem je podatak kodiran.
   */
  CHARACTER_SET,

  /**
   * Specificira zeljeni oblik Data Matrix koda.
   */
  DATA_MATRIX_SHAPE,

  /**
   * Specificira zeljene minimalne dimenzije generirane matrice.
   * @deprecated Ne koristiti
   */
  @Deprecated
  MIN_SIZE,

  /** @deprecated Ne koristiti */
  @Deprecated
  MAX_SIZE,

  /**
   * Specificira zeljenu marginu (u pikselima).
   */
  MARGIN,

  /*
   * Specificira prikazuje li se PDF417 barkod u kompaktnom modu
   */
  PDF417_COMPACT,

  /*
   * Specificira koji kompaktni mod PDF417 barkoda koristiti.
   * Opcije:  Compaction.AUTO, Compaction.TEXT, Compaction.BYTE,
   * Compaction.NUMERIC
   */
  PDF417_COMPACTION,

  /*
   * Specificira dimenzije PDF417 barkoda.
   */
  PDF417_DIMENSIONS,

  /**
   * Specificira broj slojeva u Aztec kodu.
   */
  AZTEC_LAYERS

}
