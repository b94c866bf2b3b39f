/*
 * Stand-in for the host's SDK: a Javassist processor whose results the host keeps, keyed by class
 * name, input bytes and the flags of the processor's caching policy.
 */
package org.zeroturnaround.javarebel.integration.support;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javassist.ClassPool;

public abstract class CacheAwareJavassistClassBytecodeProcessor extends JavassistClassBytecodeProcessor {
  private static final Map<List<Object>, byte[]> cache = new ConcurrentHashMap<List<Object>, byte[]>();

  public static class CachingPolicy {
    final String flags;

    private CachingPolicy(String flags) {
      this.flags = flags;
    }

    public static CachingPolicy keyOnFlags(boolean... flags) {
      return new CachingPolicy(Arrays.toString(flags));
    }
  }

  /** The flags that the result depends on beside the input bytes. */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags();
  }

  @Override
  public byte[] process(ClassLoader cl, String className, byte[] bytecode) throws Exception {
    ClassPool cp = createClassPool(cl);
    List<Object> key = Arrays.<Object>asList(getClass().getName(), className, ByteBuffer.wrap(bytecode), getCachingPolicy(cp, cl).flags);
    byte[] result = cache.get(key);
    if (result == null) {
      result = patch(cp, cl, bytecode);
      cache.put(key, result);
    }
    return result;
  }
}
