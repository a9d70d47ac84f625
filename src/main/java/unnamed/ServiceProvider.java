/*
 * Supplies ServiceDependency values from ModuleProvider.provide, failing through
 * ProvisionChecks.checkNotNull on null. A nested Holder keeps a shared instance, created when
 * Holder is first used.
 */
package unnamed;

public final class ServiceProvider implements ValueProvider {
   public static ServiceProvider getInstance() {
      return ServiceProvider.Holder.getInstance();
   }

   public static ServiceDependency provideService() {
      return (ServiceDependency)ProvisionChecks.checkNotNull(ModuleProvider.provide());
   }

   @Override
   public ServiceDependency get() {
      return provideService();
   }

   public abstract static class Holder {
      public static final ServiceProvider INSTANCE = new ServiceProvider();

      public static ServiceProvider getInstance() {
         return INSTANCE;
      }
   }
}
