public interface IntConstants {
  /**
   * Fixed at class initialization; later changes in ResourceCache do not reach these fields.
   */
  int MENU_FRAMES = ResourceCache.allocate(14);
  int ONLINE_FRAMES = ResourceCache.allocate(6);
  int LANG_FRAMES = ResourceCache.allocate(12);
  int LANG_LABELS = ResourceCache.allocate(6);
  int MENU_LABELS = ResourceCache.allocate(7);
  int ONLINE_LABELS = ResourceCache.allocate(3);
  int DRAW_LABELS = ResourceCache.allocate(4);

  /**
   * Each allocateOne call runs once, in declaration order, during interface initialization, so
   * adding, removing or reordering these fields shifts the value every later constant receives.
   */
  int CONFIRM_TITLE = ResourceCache.allocateOne();
  int NAME_TITLE = ResourceCache.allocateOne();
  int LOADING_TEXT = ResourceCache.allocateOne();
  int LEFT_KEY_FRAMES = ResourceCache.allocateOne();
  int RIGHT_KEY_FRAMES = ResourceCache.allocateOne();
  int CARD_FACE_FRAMES = ResourceCache.allocateOne();
  int PIP_FRAMES = ResourceCache.allocateOne();
  int BACKDROP = ResourceCache.allocateOne();
  int BAR_IMAGE = ResourceCache.allocateOne();
  int METER_IMAGE = ResourceCache.allocateOne();
  int limitAK = ResourceCache.allocateOne();
}
