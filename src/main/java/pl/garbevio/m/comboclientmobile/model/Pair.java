package pl.garbevio.m.comboclientmobile.model;

import java.io.Serializable;

/**
 * Mutable generic pair whose sides are read with getL and getR and replaced with setL and setR.
 * Serialization only succeeds when both held values are serializable.
 */
public class Pair<L,R> implements Serializable {

  private L left;
  private R right;

  public Pair(L left, R right) {
    this.left = left;
    this.right = right;
  }

  public L getL(){ return left; }
  public R getR(){ return right; }
  public void setL(L left){this.left = left;}
  public void setR(R right){this.right = right;}
}
