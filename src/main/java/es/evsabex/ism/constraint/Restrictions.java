/*
 * Checks feature licensing before annotated code runs. An AspectJ before-advice fires on the
 * execution of three kinds of code: methods carrying NeedLicense, any method of a class carrying
 * it, and public annotated constructors. For each join point, the declaring class is checked
 * first, then the method or constructor itself. Each annotation found passes its feature name to
 * the Manufacturer from ManufacturerFactory, and that Manufacturer's assertAllowedToRun decides.
 * One aspect instance is built during static initialization and returned by aspectOf.
 */
package es.evsabex.ism.constraint;

import es.evsabex.annotations.NeedLicense;
import es.evsabex.ism.manufacturer.Manufacturer;
import es.evsabex.ism.manufacturer.ManufacturerFactory;

import java.lang.reflect.AnnotatedElement;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.ConstructorSignature;
import org.aspectj.lang.reflect.MethodSignature;

@Aspect
public class Restrictions {

	/**
	 * Constructors of an annotated class match only if they are public and carry the annotation
	 * themselves, since the class-wide alternative covers methods only.
	 */
	@Pointcut (
			"(execution(@es.evsabex.annotations.NeedLicense * *(..)) || (execution(* @es.evsabex.annotations.NeedLicense *.*(..)) || execution(public @es.evsabex.annotations.NeedLicense *.new(..))))"
	)
	void hasLicenseAnnotation() {}

	@Before (
			value = "hasLicenseAnnotation()"
	)
	public void beforeLicensedCode(JoinPoint thisJoinPoint) {
		// Check license for this joinpoint.
		checkForLicense(thisJoinPoint);
	}
	

	private void checkForLicense(JoinPoint jp) {
		Signature aSignature = jp.getSignature();
		// Other signature kinds pass without any check. Class and member are checked separately,
		// so class feature A plus method feature B gives two assertAllowedToRun calls, A then B.
		if (aSignature instanceof MethodSignature || aSignature instanceof ConstructorSignature) {
			Class<?> aClass = aSignature.getDeclaringType();

			// Check class-level requirement
			errorIfNoLicense(aClass);

			// Check method-level requirement
			AnnotatedElement callable;

			if (aSignature instanceof MethodSignature) {
				callable = ((MethodSignature)aSignature).getMethod();

			} else {
				callable = ((ConstructorSignature)aSignature).getConstructor();
			}
			errorIfNoLicense(callable);
		}
	}

	private void errorIfNoLicense(AnnotatedElement elem) {
		// Elements without the annotation pass without consulting the Manufacturer.
		if (elem.isAnnotationPresent(NeedLicense.class)) {
			NeedLicense limited = (NeedLicense)elem.getAnnotation(NeedLicense.class);
			String neededModule = limited.feature(); 

			Manufacturer man = ManufacturerFactory.getInstance();
			man.assertAllowedToRun(neededModule);
		}
	}
	
	//////////////////////////
	// 
	// AspectJ Boilerplate
	//
	//////////////////////////

	public static  Restrictions aspectOf() {
		// The instance is null only when the static block failed, and that stored cause is passed
		// into the exception.
		if (ajc$perSingletonInstance == null) {
			throw new  org.aspectj.lang.NoAspectBoundException("es_evsabex_ism_constraint_Restrictions",ajc$initFailureCause);
		}
		return ajc$perSingletonInstance;
	}

	public static boolean hasAspect() {
		if (ajc$perSingletonInstance == null) return false;
		return true;
	}

	// BEGIN AJC ASPECT CLINIT

	private static Throwable ajc$initFailureCause;
	public  static Restrictions ajc$perSingletonInstance;
	static {
		// A failure is stored rather than thrown, so the class still loads and aspectOf reports
		// the failure later.
		try {
			postClinit();
		} catch (Throwable t) {
			ajc$initFailureCause = t;
		}
	}

	// END AJC ASPECT CLINIT

	private static void postClinit() {
		ajc$perSingletonInstance = new Restrictions();
	}

}
