/*
 * Joins a set of g entries into one space-separated string, each entry written as its b() value, a
 * slash and its c() value, and in a() appends the same rendering of the set from the source's b()
 * when that set is non-empty. The static b() supplies a factory that passes the container's set of
 * g and e.a() to the constructor.
 */
package com.google.firebase.p;

import com.google.firebase.components.m;
import com.google.firebase.components.t;

import java.util.Iterator;
import java.util.Set;

public class d_2 implements i {
   private final String a;
   private final e b;

   d_2(Set<g> set, e source) {
      // The injected set is rendered once here, while the source's set is re-rendered on every
      // call to a().
      this.a = d(set);
      this.b = source;
   }

   public static m<i> b() {
      return m.a(i.class).b(t.j(g.class)).f(container -> new d_2(container.d(g.class), e.a())).d();
   }

   /**
    * Entries ("x","1") and ("y","2") give "x/1 y/2"; an empty set gives an empty string.
    */
   private static String d(Set<g> set) {
      StringBuilder builder = new StringBuilder();
      Iterator<g> iterator = set.iterator();

      while(iterator.hasNext()) {
         g entry = iterator.next();
         builder.append(entry.b());
         builder.append('/');
         builder.append(entry.c());
         // The space goes only between entries, so the result never ends with a separator.
         if (iterator.hasNext()) {
            builder.append(' ');
         }
      }

      return builder.toString();
   }

   @Override
   public String a() {
      // An empty second set returns the cached string as is, so no trailing space is added.
      if (b.b().isEmpty()) {
         return a;
      } else {
         StringBuilder builder = new StringBuilder();
         builder.append(a);
         builder.append(" ");
         builder.append(d(b.b()));
         return builder.toString();
      }
   }
}
