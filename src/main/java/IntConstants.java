public interface IntConstants {
  /**
   * Fixed at class initialization; later changes in resourceCache do not reach these fields.
   */
  int limitAt = resourceCache.lookup(14);
  int limitAu = resourceCache.lookup(6);
  int limitAv = resourceCache.lookup(12);
  int limitAw = resourceCache.lookup(6);
  int limitAx = resourceCache.lookup(7);
  int limitAy = resourceCache.lookup(3);
  int limitAz = resourceCache.lookup(4);

  /**
   * Each nextCode call runs once, in declaration order, during interface initialization, so
   * adding, removing or reordering these fields shifts the value every later constant receives.
   */
  int limitAA = resourceCache.nextCode();
  int limitAB = resourceCache.nextCode();
  int limitAC = resourceCache.nextCode();
  int limitAD = resourceCache.nextCode();
  int limitAE = resourceCache.nextCode();
  int limitAF = resourceCache.nextCode();
  int limitAG = resourceCache.nextCode();
  int limitAH = resourceCache.nextCode();
  int limitAI = resourceCache.nextCode();
  int limitAJ = resourceCache.nextCode();
  int limitAK = IntConstants.limitAK;
}
