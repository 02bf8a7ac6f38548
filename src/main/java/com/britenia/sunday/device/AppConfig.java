/*
 * Reads launch-time switches from the host's build-config class by reflection: each method looks
 * up a static field by name and unboxes it as a Boolean. Any failure, such as a missing field, a
 * wrong type or a null value, falls back to a default: true for the three check flags, false for
 * the daemon service.
 */
package com.britenia.sunday.device;

import com.britenia.sunday.plugin.base.HostBuildConfig;

import java.lang.reflect.Field;

public class AppConfig {

   public static boolean checkStorageOnLaunch() {

      try {
         Class<?> clazz = HostBuildConfig.get(DevicePlugin.i().getContext());
         Field field = clazz.getDeclaredField("checkStorageOnLaunch");
         // get(null) works only on a static field; a null value fails the unboxing and lands in
         // the catch.
         return (Boolean) field.get(null);
      } catch (Exception e) {
         return true;
      }
   }

   public static boolean checkNetworkOnLaunch() {

      try {
         Class<?> clazz = HostBuildConfig.get(DevicePlugin.i().getContext());
         Field field = clazz.getDeclaredField("checkNetworkOnLaunch");
         return (Boolean) field.get(null);
      } catch (Exception e) {
         return true;
      }
   }

   public static boolean checkInstallThirdApp() {

      try {
         Class<?> clazz = HostBuildConfig.get(DevicePlugin.i().getContext());
         Field field = clazz.getDeclaredField("checkInstallThirdApp");
         return (Boolean) field.get(null);
      } catch (Exception e) {
         return true;
      }
   }

   public static boolean daemonServiceEnabled() {
      try {
         Class<?> clazz = HostBuildConfig.get(DevicePlugin.i().getContext());
         Field field = clazz.getDeclaredField("daemonService");
         return (Boolean) field.get(null);
      } catch (Exception e) {
         return false;
      }
   }

}
