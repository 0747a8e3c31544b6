public interface IntConstants {
  /**
   * Fixed at class initialization; later changes in resourceCache do not reach these fields.
   */
  int limitAt = ResourceCache.allocate(14);
  int limitAu = ResourceCache.allocate(6);
  int limitAv = ResourceCache.allocate(12);
  int limitAw = ResourceCache.allocate(6);
  int limitAx = ResourceCache.allocate(7);
  int limitAy = ResourceCache.allocate(3);
  int limitAz = ResourceCache.allocate(4);

  /**
   * Each nextCode call runs once, in declaration order, during interface initialization, so
   * adding, removing or reordering these fields shifts the value every later constant receives.
   */
  int limitAA = ResourceCache.allocateOne();
  int limitAB = ResourceCache.allocateOne();
  int limitAC = ResourceCache.allocateOne();
  int limitAD = ResourceCache.allocateOne();
  int limitAE = ResourceCache.allocateOne();
  int limitAF = ResourceCache.allocateOne();
  int limitAG = ResourceCache.allocateOne();
  int limitAH = ResourceCache.allocateOne();
  int limitAI = ResourceCache.allocateOne();
  int limitAJ = ResourceCache.allocateOne();
  int limitAK = ResourceCache.allocateOne();
}
