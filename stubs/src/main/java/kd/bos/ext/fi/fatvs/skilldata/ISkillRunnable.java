// Stand-in for the host platform: a digital-employee skill that pulls its data for a period.
package kd.bos.ext.fi.fatvs.skilldata;

public interface ISkillRunnable {
    SkillRunResult pullData(SkillRunContext context);
}
